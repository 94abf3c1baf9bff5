import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Rewrites a library built against the Android support library to AndroidX, as Gradle's jetifier
 * does (Dagger and some older libraries are published that way). Run by tools/android-res.sh:
 * java -cp 'target/jetifier/*' tools/Jetify.java A.aar B.aar ... writes A.aar.jetified ... for
 * each library that names the support library, and nothing for the others.
 */
public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (String aar : args) {
            processor.transform2(Collections.singleton(new FileMapping(new File(aar), new File(aar + ".jetified"))), false, false);
        }
    }
}
