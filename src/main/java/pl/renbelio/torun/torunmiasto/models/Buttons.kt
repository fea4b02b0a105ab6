/*
 * A plain holder for a button's type and link, both nullable.
 */
package pl.renbelio.torun.torunmiasto.models

class Buttons (
    var type: String?,
    var link: String?
)
