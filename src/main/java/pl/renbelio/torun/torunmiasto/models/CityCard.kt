/*
 * Holds one card's type, holder details and dates as strings, plus a photo that may be null, as
 * the no-argument constructor leaves it.
 */
package pl.renbelio.torun.torunmiasto.models

class CityCard(var id: Int, var typeID: Int, var typeName: String, var name: String, var number: String, var pesel: String, var expiration_date: String, var date_of_birth: String, var photo: String?) {
    constructor() : this(0, 0,"","","","","","",null)
}
