/*
 * Opens the Windows-MY keystore and builds a JSON array with one object per key entry that has a
 * certificate: alias, subject, thumbprint and key class details. It then dumps every declared
 * field of the key object, walking up its class hierarchy. For a field named "handles", it also
 * dumps that value's own fields one level deeper. Most failures are written into the output as
 * text, but an entry that fails outside the key section is dropped.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Debug handler - reflects on private keys in MY store via java.lang.reflect.
 */
public class DebugCertHandler implements CommandHandler {
    /**
     * The request params are ignored; the output depends only on the current store contents.
     */
    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        ArrayNode results = mapper.createArrayNode();
        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        // For this keystore type the entries come from the operating system's store, so no stream
        // or password is passed.
        keyStore.load(null, null);

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
                // Trusted-certificate entries are skipped; only entries that hold a key are
                // reported.
                if (!keyStore.isKeyEntry(alias)) continue;
                // A certificate that is not X.509 throws ClassCastException here, which the outer
                // catch turns into a silent skip of the whole entry.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert == null) continue;

                ObjectNode certObj = mapper.createObjectNode();
                certObj.put("alias", alias);
                certObj.put("subject", cert.getSubjectX500Principal().getName());
                certObj.put("thumbprint", CertUtil.getThumbprint(cert));

                try {
                    // A failure fetching the key is recorded under "keyError", and the entry is
                    // still added with its certificate details.
                    Key key = keyStore.getKey(alias, null);
                    if (key != null) {
                        certObj.put("keyClass", key.getClass().getName());
                        certObj.put("keyAlgorithm", key.getAlgorithm());
                        certObj.put("keyFormat", key.getFormat() != null ? key.getFormat() : "null");

                        // Reflect on all fields including inherited
                    ArrayNode fieldsArr = mapper.createArrayNode();
                    // getDeclaredFields returns only a class's own fields, so the loop climbs
                    // superclasses until null to include inherited private fields too.
                    Class<?> cls = key.getClass();
                    while (cls != null) {
                        for (Field f : cls.getDeclaredFields()) {
                            ObjectNode fObj = mapper.createObjectNode();
                            fObj.put("declaringClass", cls.getName());
                            fObj.put("fieldName", f.getName());
                            fObj.put("fieldType", f.getType().getName());
                            try {
                                // On newer Java runtimes setAccessible can throw for classes in
                                // closed modules; that is caught below and recorded as "ERROR:
                                // ..." for this field only.
                                f.setAccessible(true);
                                Object val = f.get(key);
                                if (val == null) {
                                    fObj.put("value", "null");
                                } else if (val instanceof String) {
                                    fObj.put("value", (String) val);
                                } else if (val instanceof Number) {
                                    // Every number is widened or truncated to long, so a double
                                    // value of 2.7 is reported as 2.
                                    fObj.put("value", ((Number) val).longValue());
                                } else if (val instanceof Boolean) {
                                    fObj.put("value", (Boolean) val);
                                } else {
                                    // Any other type is shown through its toString, which may be
                                    // only a class name and hash code.
                                    fObj.put("value", val.toString());
                                    // Deep-reflect NativeHandle fields
                                    if (f.getName().equals("handles")) {
                                        ArrayNode nhFields = mapper.createArrayNode();
                                        Class<?> nhCls = val.getClass();
                                        while (nhCls != null) {
                                            for (Field nf : nhCls.getDeclaredFields()) {
                                                ObjectNode nfObj = mapper.createObjectNode();
                                                nfObj.put("class", nhCls.getName());
                                                nfObj.put("name", nf.getName());
                                                nfObj.put("type", nf.getType().getName());
                                                try {
                                                    nf.setAccessible(true);
                                                    Object nfVal = nf.get(val);
                                                    if (nfVal == null) {
                                                        nfObj.put("val", "null");
                                                    } else if (nfVal instanceof String) {
                                                        nfObj.put("val", (String) nfVal);
                                                    } else if (nfVal instanceof Number) {
                                                        nfObj.put("val", ((Number) nfVal).longValue());
                                                    } else if (nfVal instanceof Boolean) {
                                                        nfObj.put("val", (Boolean) nfVal);
                                                    } else {
                                                        nfObj.put("val", nfVal.toString());
                                                    }
                                                } catch (Exception ex) {
                                                    // Nested field errors use the "ERR:" prefix, which
                                                    // keeps them apart from the outer "ERROR: " prefix.
                                                    nfObj.put("val", "ERR:" + ex.getMessage());
                                                }
                                                nhFields.add(nfObj);
                                            }
                                            nhCls = nhCls.getSuperclass();
                                        }
                                        fObj.set("nativeHandlesFields", nhFields);
                                    }
                                }
                            } catch (Exception e) {
                                fObj.put("value", "ERROR: " + e.getMessage());
                            }
                            fieldsArr.add(fObj);
                        }
                        // The loop stops after Object, whose superclass is null.
                        cls = cls.getSuperclass();
                    }
                    certObj.set("fields", fieldsArr);
                    } else {
                        certObj.put("keyError", "getKey returned null");
                    }
                } catch (Exception e) {
                    certObj.put("keyError", e.getClass().getSimpleName() + ": " + e.getMessage());
                }

                results.add(certObj);
            } catch (Exception e) {
                // Errors reaching here drop the entry, leaving no trace of that alias in the
                // result.
                continue;
            }
        }

        // An empty array means the store holds no usable key entries.
        return results;
    }
}
