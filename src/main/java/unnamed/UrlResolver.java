/*
 * Resolves a link against the URL of the page it came from, and tells whether a file name has one
 * of a fixed set of media extensions. resolveUrl returns links that look absolute unchanged. For
 * http, https, jar, rms and file bases it rebuilds scheme, host, port and directory with getPath
 * and extractHost, climbing one directory per ../, and it joins other bases to their directory.
 */
package unnamed;

public final class UrlResolver {
    /**
     * Lowercase with a leading dot, compared exactly with the lowercased UrlUtil.fileExtension
     * result.
     */
    private static String[] mediaExtensions = {
            ".3gp", ".aac", ".amr", ".app", ".asf", ".avi", ".bmp", ".cab", ".doc", ".exe",
            ".fm", ".hme", ".imy", ".jad", ".jar", ".mid", ".midi", ".mmf", ".m3u", ".m4a",
            ".mbk", ".mfm", ".mov", ".mp3", ".mp4", ".mpn", ".mpga", ".mpega", ".mpg", ".mpkg",
            ".mtf", ".nth", ".ogg", ".pmd", ".pdf", ".ppt", ".pps", ".qt", ".rar", ".ra",
            ".ram", ".rm", ".rmf", ".rmvb", ".rtt", ".sdt", ".sis", ".sisx", ".svg", ".svgz",
            ".swf", ".thm", ".tsk", ".txt", ".umd", ".wav", ".wbmp", ".wm", ".wma", ".wmv",
            ".wmx", ".wvx", ".zip", ".qmv", ".vgp"
    };

    /**
     * An empty or null link gives the base, and a null base gives the link.
     */
    public static String resolveUrl(String base, String url) {
        if (url == null || url.length() == 0) {
            return base;
        } else if (base == null) {
            return url;
        } else {
            String path = null;
            if (url.indexOf("://") > 0) {
                // Absolute only if no path, host or query character precedes the scheme separator
                boolean absolute = true;
                if (url.indexOf('/') < url.indexOf("://")) {
                    absolute = false;
                }

                if (url.indexOf('.') > 0 && url.indexOf('.') < url.indexOf("://")) {
                    absolute = false;
                }

                if (url.indexOf('?') > 0 && url.indexOf('?') < url.indexOf("://")) {
                    absolute = false;
                }

                if (absolute) {
                    return url;
                }
            }

            // Only one leading ./ is removed.
            if (url.indexOf("./") == 0) {
                url = url.substring(2);
            }

            // A base without :// yields its first two characters here, which match no listed
            // scheme, so it is joined to its directory.
            String scheme = base.substring(0, base.indexOf("://") + 3);
            if (scheme.equals("http://") || scheme.equals("https://") || scheme.equals("jar://") || scheme.equals("rms://") || scheme.equals("file://")) {
                // A link already carrying the base's scheme is returned as is.
                if (url.indexOf(scheme) != 0) {
                    StringBuffer result = new StringBuffer(scheme);
                    String host = UrlUtil.hostOf(base);
                    int port = UrlUtil.portOf(host, 80);
                    String parent;
                    if (url.indexOf('/') == 0) {
                        // For jar, rms and file bases extractHost gives an empty host.
                        result.append(extractHost(base));
                        // Only a port other than 80 is written after the host.
                        if (port != 80) {
                            result.append(':').append(port);
                        }

                        result.append(url);
                    } else {
                        result.append(extractHost(base));
                        if (port != 80) {
                            result.append(':').append(port);
                        }

                        path = getPath(base);
                        parent = path == null ? null : UrlUtil.directoryOf(path, '/');

                        // Each ../ is consumed and lifts parent one directory, with / as the
                        // floor: /a/b/ becomes /a/, then /.
                        while (url.indexOf("../") == 0) {
                            if (parent != null && !parent.equals("/")) {
                                int lastSlash = parent.lastIndexOf('/');
                                int previousSlash;
                                if (lastSlash >= 0 && (previousSlash = parent.lastIndexOf('/', lastSlash - 1)) >= 0) {
                                    parent = parent.substring(0, previousSlash + 1);
                                } else {
                                    parent = "/";
                                }
                            }

                            if (url.length() > 3) {
                                url = url.substring(3);
                            } else {
                                url = "";
                            }
                        }

                        result.append(parent);
                        // A link that is only a query gets the base's last segment from
                        // UrlUtil.lastSegment placed before it.
                        if (url.length() > 0 && url.charAt(0) == '?') {
                            result.append(UrlUtil.lastSegment(base, '/'));
                        }

                        result.append(url);
                    }

                    url = result.toString();
                    return url;
                } else {
                    return url;
                }
            } else {
                String baseDirectory = UrlUtil.directoryOf(base, '/');
                return baseDirectory + url;
            }
        }
    }

    private static String getPath(String url) {
        if (url == null) {
            return null;
        } else {
            int schemeEnd;
            if ((schemeEnd = url.indexOf("://")) >= 0) {
                if (url.length() <= schemeEnd + "://".length()) {
                    return null;
                }

                url = url.substring(schemeEnd + "://".length());
            }

            int slash;
            if ((slash = url.indexOf('/')) == -1) {
                return "/";
            } else if (url.length() - 1 == slash) {
                return "/";
            } else {
                return url.substring(slash);
            }
        }
    }

    private static String extractHost(String url) {
        if (url == null) {
            return null;
        } else {
            int index;
            if ((index = url.indexOf("://")) >= 0) {
                if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                    return "";
                }

                if (url.length() <= index + "://".length()) {
                    return null;
                }

                url = url.substring(index + "://".length());
            }

            String host;
            host = url;
            if ((index = url.indexOf('/')) > 0) {
                host = url.substring(0, index);
            }

            if ((index = host.indexOf('?')) > 0) {
                host = url.substring(0, index);
            }

            if ((index = host.indexOf(':')) > 0) {
                host = url.substring(0, index);
            }

            if ((index = host.indexOf('#')) > 0) {
                host = url.substring(0, index);
            }

            return host;
        }
    }

    /**
     * False when UrlUtil.fileExtension gives null or the lowercased extension is not listed.
     */
    public static boolean isMediaFile(String name) {
        boolean found = false;
        String extension;
        if ((extension = UrlUtil.fileExtension(name)) != null) {
            for (int i = 0; i < mediaExtensions.length; ++i) {
                if (extension.toLowerCase().equals(mediaExtensions[i])) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }
}
