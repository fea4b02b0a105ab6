package pl.renbelio.torun.torunmiasto

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start command (README): mvn -B test -Dtest=StartApp [-Dstart.data=<folder>]. Serves the data folder (default
// stubs/data) with the stand-in server, starts the app from its launcher, prints the texts on the screen and writes a
// screenshot to target/start/main.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        Start.Server().use { server ->
            println("Serving ${server.stub.data} on ${server.stub.url}")
            val main = Start.launch()
            val root = main.window.decorView
            println("Texts on the screen:")
            Start.texts(root).forEach { println("  $it") }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start/main.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
