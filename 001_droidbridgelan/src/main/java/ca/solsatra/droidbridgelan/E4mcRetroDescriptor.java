/*
 * Finds the e4mc Retro jar by looking up known e4mc class resources through the context, own and
 * system class loaders, then reads that jar to describe its shaded Quiche class: the shading
 * prefix, the native library name derived from it, and the Quiche version found as text inside an
 * embedded Linux native. detect returns the first descriptor that can be fully built, or null.
 */
package ca.solsatra.droidbridgelan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class E4mcRetroDescriptor {
  static final String QUICHE_SUFFIX = "io/netty/incubator/codec/quic/Quiche.class";
  static final String SUPPORTED_QUICHE_VERSION = "0.0.73.Final";
  /**
   * Upper bound on bytes read from one embedded native, whether declared by the entry or counted
   * while reading.
   */
  private static final long MAX_NATIVE_BYTES = 64L * 1024L * 1024L;

  final String quicheClassResource;
  final String shadePrefix;
  final String requiredNativeName;
  final String quicheVersion;
  final String source;

  private E4mcRetroDescriptor(String quicheClassResource, String shadePrefix, String requiredNativeName,
      String quicheVersion, String source) {
    this.quicheClassResource = quicheClassResource;
    this.shadePrefix = shadePrefix;
    this.requiredNativeName = requiredNativeName;
    this.quicheVersion = quicheVersion;
    this.source = source;
  }

  /**
   * Each loader is tried with every marker in order; a failure on one marker, including an
   * oversized native, only moves on to the next.
   */
  static E4mcRetroDescriptor detect() {
    String[] markers = {
      "link/e4mc/session/QuiclimeSession.class",
      "link/e4mc/E4mcClient.class",
      "link/e4mc/E4mcClientForge.class",
      "link/e4mc/E4mcClientFabric.class"
    };
    for (ClassLoader loader : candidateLoaders()) {
      if (loader == null) {
        continue;
      }
      for (String marker : markers) {
        try {
          URL url = loader.getResource(marker);
          if (url == null) {
            continue;
          }
          E4mcRetroDescriptor descriptor = fromMarkerUrl(url);
          if (descriptor != null) {
            return descriptor;
          }
        } catch (Throwable ignored) {
        }
      }
    }
    return null;
  }

  private static E4mcRetroDescriptor fromMarkerUrl(URL marker) throws Exception {
    // Only markers served from inside a jar can be scanned; directory or other URLs give null.
    if (!"jar".equalsIgnoreCase(marker.getProtocol())) {
      return null;
    }
    JarURLConnection connection = (JarURLConnection) marker.openConnection();
    // Without caching, the connection opens its own JarFile, so the finally block can close it
    // without affecting a cached copy.
    connection.setUseCaches(false);
    JarFile jar = connection.getJarFile();
    try {
      // The first shaded Quiche class inside an e4mc package wins.
      String quicheEntry = null;
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        // An unshaded Quiche at the exact suffix is skipped, as is any shaded copy whose path
        // lacks e4mc in any letter case.
        if (!name.endsWith(QUICHE_SUFFIX) || name.equals(QUICHE_SUFFIX)) {
          continue;
        }
        if (name.toLowerCase(Locale.ROOT).contains("e4mc")) {
          quicheEntry = name;
          break;
        }
      }
      if (quicheEntry == null) {
        return null;
      }
      // For example link/e4mc/shadow/io/netty/incubator/codec/quic/Quiche.class gives prefix
      // link/e4mc/shadow/, stem link_e4mc_shadow_ and native name
      // liblink_e4mc_shadow_netty_quiche.so.
      String shadePrefix = quicheEntry.substring(0, quicheEntry.length() - QUICHE_SUFFIX.length());
      String packageStem = shadePrefix.replace('/', '_');
      String requiredNativeName = "lib" + packageStem + "netty_quiche.so";
      String quicheVersion = detectQuicheVersion(jar, packageStem);
      if (quicheVersion == null) {
        return null;
      }
      return new E4mcRetroDescriptor(quicheEntry, shadePrefix, requiredNativeName,
          quicheVersion, connection.getJarFileURL().toString());
    } finally {
      try {
        jar.close();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * The aarch_64 native is tried before x86_64; missing entries, directories and size 0 are
   * skipped, while an unknown size (-1) is still read.
   */
  private static String detectQuicheVersion(JarFile jar, String packageStem) throws Exception {
    String[] candidates = {
      "META-INF/native/lib" + packageStem + "netty_quiche_linux_aarch_64.so",
      "META-INF/native/lib" + packageStem + "netty_quiche_linux_x86_64.so"
    };
    for (String candidate : candidates) {
      JarEntry entry = jar.getJarEntry(candidate);
      if (entry == null || entry.isDirectory() || entry.getSize() == 0L) {
        continue;
      }
      byte[] bytes = readBounded(jar, entry);
      String arch = candidate.contains("aarch_64") ? "aarch_64" : "x86_64";
      // An exact match on the supported version wins; otherwise the text between the architecture
      // prefix and .so is returned, so libnetty_quiche_linux_x86_64-1.2.3.so gives 1.2.3.
      if (containsAscii(bytes, "libnetty_quiche_linux_" + arch + "-" + SUPPORTED_QUICHE_VERSION + ".so")) {
        return SUPPORTED_QUICHE_VERSION;
      }
      String detected = findVersionAfter(bytes, "libnetty_quiche_linux_" + arch + "-", ".so");
      if (detected != null) {
        return detected;
      }
    }
    return null;
  }

  private static byte[] readBounded(JarFile jar, JarEntry entry) throws Exception {
    long size = entry.getSize();
    if (size > MAX_NATIVE_BYTES) {
      throw new IllegalArgumentException("embedded native exceeds 64 MiB");
    }
    InputStream in = new BufferedInputStream(jar.getInputStream(entry));
    // Presizes the buffer from the declared size when it is known and fits in an int, else 32 KiB.
    ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0L && size < Integer.MAX_VALUE ? (int) size : 32768);
    try {
      byte[] buffer = new byte[32768];
      int read;
      long total = 0L;
      while ((read = in.read(buffer)) != -1) {
        total += read;
        // The running total is checked as well, since the declared size can be -1 or differ from
        // the stream.
        if (total > MAX_NATIVE_BYTES) {
          throw new IllegalArgumentException("embedded native exceeds 64 MiB");
        }
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } finally {
      try {
        in.close();
      } catch (Throwable ignored) {
      }
    }
  }

  private static String findVersionAfter(byte[] bytes, String prefix, String suffix) {
    byte[] prefixBytes = ascii(prefix);
    byte[] suffixBytes = ascii(suffix);
    for (int i = 0; i <= bytes.length - prefixBytes.length; i++) {
      if (!matches(bytes, i, prefixBytes)) {
        continue;
      }
      int start = i + prefixBytes.length;
      // The suffix must end within 64 bytes after the prefix, so a version holds at most 61
      // characters; a prefix with no nearby suffix is passed over and scanning resumes at the next
      // byte.
      int limit = Math.min(bytes.length, start + 64);
      for (int j = start; j <= limit - suffixBytes.length; j++) {
        if (matches(bytes, j, suffixBytes)) {
          try {
            return new String(bytes, start, j - start, "US-ASCII");
          } catch (Throwable ignored) {
            return null;
          }
        }
      }
    }
    return null;
  }

  private static boolean containsAscii(byte[] bytes, String value) {
    byte[] needle = ascii(value);
    for (int i = 0; i <= bytes.length - needle.length; i++) {
      if (matches(bytes, i, needle)) {
        return true;
      }
    }
    return false;
  }

  private static byte[] ascii(String value) {
    try {
      return value.getBytes("US-ASCII");
    } catch (Throwable ignored) {
      return value.getBytes();
    }
  }

  /**
   * Out-of-range offsets return false instead of indexing past the array.
   */
  private static boolean matches(byte[] bytes, int offset, byte[] needle) {
    if (offset < 0 || offset + needle.length > bytes.length) {
      return false;
    }
    for (int i = 0; i < needle.length; i++) {
      if (bytes[offset + i] != needle[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * The linked set keeps the order context, own, system and drops repeats of the same loader; a
   * null context loader may be added and is skipped by detect.
   */
  private static Set<ClassLoader> candidateLoaders() {
    LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<ClassLoader>();
    try {
      loaders.add(Thread.currentThread().getContextClassLoader());
    } catch (Throwable ignored) {
    }
    loaders.add(E4mcRetroDescriptor.class.getClassLoader());
    try {
      loaders.add(ClassLoader.getSystemClassLoader());
    } catch (Throwable ignored) {
    }
    return loaders;
  }
}
