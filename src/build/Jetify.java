import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * What Gradle's android.enableJetifier=true does: rewrites android.support.* references
 * in every AAR of the given folder to AndroidX, in place. AARs already on AndroidX are left alone;
 * file names start with the groupId (copy-dependencies prependGroupId).
 * Run by maven-antrun-plugin as a single-file source program (java Jetify.java DIR).
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(
                ConfigParser.INSTANCE.loadDefaultConfig(),
                false,  // reversedMode
                false,  // rewritingSupportLib
                true,   // useFallbackIfTypeIsMissing
                false,  // allowAmbiguousPackages
                true,   // stripSignatures
                null,   // dataBindingVersion
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars) {
            // AndroidX itself (androidx.core keeps some android.support.v4 AIDL names on purpose)
            if (aar.getName().startsWith("androidx.")) continue;
            File out = new File(aar.getPath() + ".jetified");
            out.delete();
            processor.transform2(Set.of(new FileMapping(aar, out)), false, true);
            if (out.isFile()) {
                Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("jetified " + aar.getName());
            }
        }
    }
}
