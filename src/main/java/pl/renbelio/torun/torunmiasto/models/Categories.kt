/*
 * Holds a category with a mutable isSelect flag; the no-argument constructor gives zero, empty
 * strings and false.
 */
package pl.renbelio.torun.torunmiasto.models

class Categories(var id: Int, var name: String, var isSelect: Boolean, var topCategory: String) {
    constructor() : this(0, "", false, "")
}
