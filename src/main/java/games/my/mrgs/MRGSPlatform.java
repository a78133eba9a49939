package games.my.mrgs;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum MRGSPlatform {

    AMAZON("Amazon","amazon"),
    ANDROID("Android","google"),
    HUAWEI("Huawei","huawei"),
    SAMSUNG("Samsung","samsung"),
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud");

    //публичное имя вендора, пример: "Android", "Amazon", "Samsung", "Huawei", "FacebookCloud"
    public final String platformName;
    //внутреннее имя магазина, пример: "google", "huawei", "facebook-cloud"
    public final String billingName;


    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }
}
