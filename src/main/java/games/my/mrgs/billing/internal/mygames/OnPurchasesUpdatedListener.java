package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Hears how a payment on the payment page ended. */
public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull OperationResult result, @Nullable List<Purchase> purchases);
}
