package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host's part, not the agent's: the package manager answers getPackageGids as Android does,
 * with NameNotFoundException for a package that is not installed. Robolectric's own answers for
 * any package. Everything else is Robolectric's.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageGids extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int[] getPackageGids(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return super.getPackageGids(packageName);
    }
}
