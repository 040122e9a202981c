/*
 * Pairs a validity flag with a WalletError, which is non-null and so must always be given.
 */
package africa.ejara.trustdart.utils

data class WalletValidateResponse(val isValid: Boolean, val details: WalletError)
