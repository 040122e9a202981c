/*
 * Stores an enum code as its string value, with an optional message and details.
 */
package africa.ejara.trustdart.utils

class WalletError(errorCode: WalletHandlerErrorCodes, val errorMessage: String?, val errorDetails: Any?) {
    val errorCode: String
    init {
        this.errorCode = errorCode.value
    }
}
