package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Hears the MyGames billing's payments and sends each receipt to the server's bank. When the
 * MyGames billing is not the main billing the receipt is for statistics only and no answer comes
 * back to a backend.
 */
final class BillingListener {

    /** @return whether the server's answer will come back to the MyGames billing */
    boolean onPurchased(BillingProduct product, double price, String currency, String userId) {
        final boolean statOnly = !(((BillingWrapper) MRGSBilling.getInstance()).getBase() instanceof MRGSMyGamesBilling);
        final MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(statOnly);
        receipt.setPrice(price, currency)
                .setProductSku(product.sku)
                .setProductTitle(product.title)
                .setProductDescription(product.description)
                .setProductType(product.type)
                .setTransactionId(product.transactionId)
                .setTransactionReceipt(product.rawPurchaseInfo)
                .setDeveloperPayload(product.developerPayload)
                .setBilling(MRGSMyGamesBilling.BILLING_MY_GAMES)
                .setUserId(userId);
        MRGSLog.d("MRGSMyGamesBilling receipt" + (statOnly ? " (statistics only)" : "") + ": " + receipt.build());
        MRGSTransferManager.addToSendingBuffer(receipt);
        return !statOnly;
    }
}
