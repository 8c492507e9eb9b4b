// Stands in for Epson's ePOS2 SDK, which no registry serves and whose jar needs native Android
// libraries: only the members this project calls, written from those calls.
package com.epson.epos2

/** A step of the printer or of discovery that could not be done, with the reason as a status. */
class Epos2Exception(val errorStatus: Int) : Exception("ePOS2 error status $errorStatus") {
    companion object {
        const val ERR_PARAM = 1
        const val ERR_CONNECT = 2
        const val ERR_ILLEGAL = 3
        const val ERR_PROCESSING = 4
        const val ERR_NOT_FOUND = 5
        const val ERR_FAILURE = 6
    }
}
