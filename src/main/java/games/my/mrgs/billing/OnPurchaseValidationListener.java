package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/** A backend that hears the server's answer to the receipt it sent. */
interface OnPurchaseValidationListener {

    void requestFail(int errorCode, String errorText, String purchaseData, MRGSMap payload);

    void requestSuccess(String requestId, String productSku, MRGSMap payload);
}
