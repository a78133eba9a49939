package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Hears the products that the billing's server knows. */
public interface OnProductResponseListener {
    void onProductResponse(@NonNull OperationResult result, @Nullable List<Product> products);
}
