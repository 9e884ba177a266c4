/*
 * Produces the unsigned transaction bytes for a donation to a campaign.
 */
package `fun`.welmetra.app.ui.viewmodel

import `fun`.welmetra.app.data.model.CampaignDto

internal fun MainViewModel.buildDonationTransaction(pubKey32: ByteArray, campaign: CampaignDto, adminWallet: String, amountSol: Double, blockhash: String): ByteArray {
    // Delegates entirely to walletConnector, and the campaign contributes only its recipient
    // wallet.
    return walletConnector.buildUnsignedSplitOrDirectTransaction(
        pubKey32,
        campaign.recipientWallet,
        adminWallet,
        amountSol,
        blockhash
    )
}
