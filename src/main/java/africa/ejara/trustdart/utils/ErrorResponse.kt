/*
 * Fixed user-facing messages for failed public or private key generation and for missing path,
 * coin, mnemonic or passphrase arguments.
 */
package africa.ejara.trustdart.utils

class ErrorResponse {
    companion object {
        const val publicKeyNull:String       = "Could not generate public key."
        const val privateKeyNull:String      = "Could not generate private key."
        const val argumentsNull:String       = "[path], [coin], [mnemonic] and [passphrase] are required."
    }
}
