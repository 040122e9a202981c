/*
 * Pairs each wallet error case with the lowercase string code that WalletError stores.
 */
package africa.ejara.trustdart.utils

enum class WalletHandlerErrorCodes(val value: String) {
    NoWallet("no_wallet"),
    AddressNull("address_null"),
    ArgumentsNull("arguments_null"),
    TxHashNull("txhash_null");
}
