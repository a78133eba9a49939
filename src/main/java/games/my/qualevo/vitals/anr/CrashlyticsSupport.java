/*
 * Reaches Firebase Crashlytics only through reflection, so the code runs whether or not that
 * library is present. TryBind looks up the instance and recordException(Throwable). IsActive
 * reports whether both were found, and RecordEvent forwards an error to Crashlytics.
 */
package games.my.qualevo.vitals.anr;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrashlyticsSupport
{
    // An instance of Crashlytics taken through reflection;
    //  e.g.: FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance()
    private Object _crashlyticsInstance = null;

    // A method taken though reflection;
    //  e.g.: FirebaseCrashlytics.recordException;
    private Method _crashlyticsLog = null;

    private void TryBind()
    {
        // The lookup is retried on each call while either part is unbound. Once both are set, no
        // further lookup happens.
        if (_crashlyticsInstance == null || _crashlyticsLog == null)
        {
            try
            {
                Class<?> crashlyticsClazz = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
                Method crashlyticsInstance = crashlyticsClazz.getMethod("getInstance");
                _crashlyticsInstance = crashlyticsInstance.invoke(null);
                _crashlyticsLog = crashlyticsClazz.getMethod("recordException", Throwable.class);
            }
            catch (ClassNotFoundException e)
            {
                Log.w("Vitals", "Crashlytics package not found", e);
            }
            catch (NoSuchMethodException e)
            {
                Log.w("Vitals", "Crashlytics.recordException method not found", e);
            }
            catch (Exception e)
            {
                Log.w("Vitals", "Crashlytics instance not found", e);
            }
        }
    }

    public boolean IsActive()
    {
        TryBind();
        return _crashlyticsLog != null && _crashlyticsInstance != null;
    }

    public void RecordEvent(ANRError e)
    {
        TryBind();
        try
        {
            // If binding failed, _crashlyticsLog is null, and the resulting exception reaches the
            // Throwable branch, where it is only logged. Controller checks IsActive before calling
            // this.
            _crashlyticsLog.invoke(_crashlyticsInstance, e);
        }
        catch (IllegalAccessException ex)
        {
            Log.w("Vitals", "Crashlytics.recordException not acceptable", ex);
        }
        catch (InvocationTargetException ex)
        {
            Log.w("Vitals", "Crashlytics.recordException not available", ex);
        }
        catch (Throwable ex)
        {
            Log.w("Vitals", "Crashlytics.recordException unhandled error", ex);
        }
    }
}
