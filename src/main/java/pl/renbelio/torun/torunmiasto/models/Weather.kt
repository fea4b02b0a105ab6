/*
 * Holds one forecast entry as plain strings, all defaulting to empty, so Weather() can be built
 * bare and filled field by field.
 */
package pl.renbelio.torun.torunmiasto.models

class Weather(var data: String = "",
              var nid: String = "",
              var tmin: String = "",
              var tmax: String = "",
              var opady: String = "",
              var rodzajZjawiska: String = "",
              var cisnienie: String = "",
              var kierunekWiatru: String = "",
              var predkoscWiatru: String = "",
              var pogodaIkona: String = "")
