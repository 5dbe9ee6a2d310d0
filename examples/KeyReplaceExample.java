package examples;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyException;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;
import com.huawei.bsp.encrypt.cbb.impl.DefaultEnvUtil;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;
import com.huawei.bsp.encrypt.cbb.keynamagement.KeyModify;
import com.huawei.bsp.encrypt.cbb.keynamagement.KeyReplaceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 008_bsp ciphers and keys. {@code main} creates the root key (base.ksf) and the shared key (common_shared.ksf)
 * under the key root ($CIPHER_ROOT), or, when they exist, adds a new version of the shared key; it also writes two
 * settings files holding an encrypted password (a properties file and an XML file, in the directory the system
 * property "keyreplace.dir" names, default target/keyreplace-example). As a {@link KeyModify} plug-in of
 * KeyReplaceTool it backs these files up (BACKUP), re-encrypts the passwords with the newest key (MODIFY) and
 * restores the backup (ROLLBACK).
 */
public class KeyReplaceExample implements KeyModify {
    // the V2 local key name; in the local cipher mode it stands for the shared key common_shared
    private static final String KEY_NAME = "common_local";

    private final File props = new File(dir(), "db.properties");

    private final File xml = new File(dir(), "server.xml");

    public static void main(String[] args) throws KeyException, CipherException, IOException {
        File keyDir = new File(DefaultEnvUtil.getRootKeyHome());
        File base = MaterialNameManager.getBaseFile(keyDir);
        File shared = MaterialNameManager.getKeyFileByName(keyDir, "common_shared");
        if (!base.exists()) {
            KeyManagerImpl.generateRootKey(null, base);
            KeyManagerImpl.generateWorkKey(base, null, shared);
        } else {
            File next = new File(keyDir, "common_shared.ksf.new");
            KeyManagerImpl.generateWorkKey(base, shared, next);
            Files.move(next.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("key root " + keyDir + ": common_shared key version "
                + KeyManagerImpl.getLatestVersion(shared));

        KeyReplaceExample example = new KeyReplaceExample();
        if (!example.props.exists()) {
            char[] password = CipherManager.getInstance().encrypt("s3cret".toCharArray(), KeyType.SHARE,
                    "common_shared");
            example.props.getParentFile().mkdirs();
            Files.write(example.props.toPath(), ("db.user=app\ndb.password=" + new String(password) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            Files.write(example.xml.toPath(), ("<server><param name=\"keyStorePass\" value=\""
                    + new String(password) + "\"/></server>\n").getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(example.props + ": db.password=" + example.readProps());
        System.out.println(example.xml + ": keyStorePass=" + example.readXml());
    }

    @Override
    public boolean modify() {
        try {
            CipherManager cm = CipherManager.getInstance();
            String newProps = new String(cm.reEncryptV2(readProps().toCharArray(), KeyType.LOCAL, KEY_NAME));
            String newXml = new String(cm.reEncryptV2(readXml().toCharArray(), KeyType.LOCAL, KEY_NAME));
            return KeyReplaceUtil.replacePropertyFile(props.getPath(), '=', "db.password", newProps)
                    && KeyReplaceUtil.replaceXMLFile(xml.getPath(), "param", "name", "keyStorePass", "value", newXml);
        } catch (CipherException e) {
            System.out.println("re-encryption failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean backup() {
        return KeyReplaceUtil.copy(props.getPath(), props.getPath() + ".bak")
                && KeyReplaceUtil.copy(xml.getPath(), xml.getPath() + ".bak");
    }

    @Override
    public boolean rollback() {
        return KeyReplaceUtil.copy(props.getPath() + ".bak", props.getPath())
                && KeyReplaceUtil.copy(xml.getPath() + ".bak", xml.getPath());
    }

    private String readProps() {
        return KeyReplaceUtil.readPropertyFile(props.getPath(), '=', "db.password");
    }

    private String readXml() {
        return KeyReplaceUtil.readXMLFile(xml.getPath(), "param", "name", "keyStorePass", "value");
    }

    private static String dir() {
        return System.getProperty("keyreplace.dir", "target/keyreplace-example");
    }
}
