/*
 * Describes a card type. Its Boolean fields share names with CityCard's String fields, and the
 * secondary constructor fills in zero, empty strings and false.
 */
package pl.renbelio.torun.torunmiasto.models

class Card(var id: Int, var name: String, var typeName: String, var first_name_last_name: Boolean, var number: Boolean, var pesel: Boolean, var date_of_birth: Boolean, var expiration_date: Boolean, var partner: String, var icon: String) {
    constructor() : this(0, "", "", false, false, false, false, false, "", "")
}
