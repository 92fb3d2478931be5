// Stand-in for the host platform: builds addresses from the base address in system property "domain.contextUrl".
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "http://localhost:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
