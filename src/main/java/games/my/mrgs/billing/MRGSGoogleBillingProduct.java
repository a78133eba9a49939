/*
 * Wraps a Play Billing SkuDetails as a BillingProduct. The constructor copies its prices, periods,
 * title and type into the inherited fields, and parses the original JSON into a map for the token
 * and payload lookups. Products come from fromGoogleDetails when a SkuDetails is at hand, or from
 * fromJson when only its saved JSON string is.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;

final class MRGSGoogleBillingProduct extends BillingProduct {

    private final SkuDetails skuDetails;

    private MRGSGoogleBillingProduct(SkuDetails skuDetails) {

        this.skuDetails = skuDetails;
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        this.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micros amounts become decimal strings, so a zero amount shows up as "0", never as an
        // empty string.
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();

        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();


        if (this.dictionary != null && this.dictionary.containsKey("purchaseToken")){
            this.purchaseToken = (String)this.dictionary.valueForKey("purchaseToken");
        }

        // The payload is a JSON string nested under "developerPayload". For example,
        // {"developerPayload":"{\"developerPayload\":\"abc\"}"} gives "abc"; a null parse result
        // leaves the field unset.
        if (this.dictionary != null && this.dictionary.containsKey("developerPayload")){
            MRGSMap developerPayloadMap = MRGSJson.mapWithString((String)this.dictionary.valueForKey("developerPayload"));
            if (developerPayloadMap != null) this.developerPayload = (String) developerPayloadMap.objectForKey("developerPayload");
        }


    }


    static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails skuDetails){
        return new MRGSGoogleBillingProduct(skuDetails);
    }

    static MRGSGoogleBillingProduct fromJson(String skuDetailsString) {

        MRGSGoogleBillingProduct billingItem = null;

        // Invalid JSON is logged and yields null instead of an exception, so callers must check
        // the result.
        try {
            SkuDetails skuDetails = new SkuDetails(skuDetailsString);

            billingItem = new MRGSGoogleBillingProduct(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }

        return billingItem;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getSkuDetailsOriginalJson(){
        return skuDetails.getOriginalJson();
    }



    public boolean hasIntroductoryPrice() {
        // The constructor fills introductoryPriceMicros from Long.toString, so that check never
        // fails for products built here; the price and period strings decide.
        return !MRGSStringUtils.isEmpty(introductoryPrice) && (!MRGSStringUtils.isEmpty(introductoryPeriod)) && (!MRGSStringUtils.isEmpty(introductoryPriceMicros));
    }
}
