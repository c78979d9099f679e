/*
 * Holds a host-matching helper and a factory that wires a web shield proxy for a DnsVpnService.
 * createWebShield builds the proxy's collaborators from the service's application context, the
 * flag and the callbacks, fills the block page text from string resources, and starts a daemon
 * accept thread before returning the proxy. Every proxy made here receives the same static
 * sharedCache instance. matchesTrustedDomain does not depend on the factory and checks a host
 * against a set such as trustedDomains.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.service.DnsVpnService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Builds the web shield proxy and matches hosts against domain sets.
 */
public abstract class ShieldUtils {

  public static final MultiTypeWrapper sharedCache =
          new MultiTypeWrapper(27);

  /**
   * App-store and Google hosts.
   */
  public static final HashSet trustedDomains =
          new HashSet<>(
                  Arrays.asList(
                          "play.google.com",
                          "play.googleapis.com",
                          "android.clients.google.com",
                          "dl.google.com",
                          "f-droid.org",
                          "fdroid.org",
                          "apt.izzysoft.de",
                          "apps.samsung.com",
                          "appgallery.huawei.com"));

  /**
   * @return true if host is in domains or a subdomain of one. Walks the
   * dot boundaries from longest suffix to shortest.
   */
  public static boolean matchesTrustedDomain(Set domains, String host) {
    // Locale.ROOT keeps the lowercasing independent of the device language; set entries must
    // already be lowercase to match.
    String h = host.toLowerCase(Locale.ROOT);
    while (!domains.contains(h)) {
      int dot = h.indexOf('.');
      if (dot < 0 || dot == h.length() - 1) return false;
      h = h.substring(dot + 1);
    }
    return true;
  }

  public static WebShieldProxy createWebShield(
          DnsVpnService vpnService,
          boolean blockUnencryptedTransport,
          TunnelCallbacks tunnelCallbacks)
          throws IOException {
    Context context = vpnService.getApplicationContext();

    AppContextHolder contextHolder = new AppContextHolder(context, blockUnencryptedTransport);

    ShieldNotifier shieldNotifier = new ShieldNotifier(context);

    SocketConnector socketConnector = new SocketConnector(tunnelCallbacks);

    BlockPageRenderer blockPageRenderer = new BlockPageRenderer(0);
    blockPageRenderer.language = "en";
    blockPageRenderer.rtl = false;
    blockPageRenderer.title = "Bluefence warning";
    blockPageRenderer.insecureHeading = "This connection is not secure";
    blockPageRenderer.insecureBody = "This website uses plain HTTP. Anything you type or see here travels unencrypted, so others on the network could read or change it.";
    blockPageRenderer.blockedHeading = "Site blocked";
    blockPageRenderer.blockedBody = "This site is blocklisted by one of your security settings.";
    blockPageRenderer.siteLabel = "Site";
    blockPageRenderer.continueLabel = "Continue to Site";
    blockPageRenderer.neverLabel = "Never Stop Me Again for This URL";
    blockPageRenderer.backLabel = "Go back";
    blockPageRenderer.footer = "Shown by Bluefence on this phone. Nothing was sent anywhere.";

    // The first configured locale sets the page's language tag and, through its layout direction,
    // the rtl flag.
    Locale locale = context.getResources().getConfiguration().getLocales().get(0);
    blockPageRenderer.language = locale.toLanguageTag();
    blockPageRenderer.rtl =
            TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    // Page text is read from string resources, resolved for the context's current configuration.
    blockPageRenderer.title = context.getString(R.string.shield_page_title);
    blockPageRenderer.insecureHeading = context.getString(R.string.shield_insecure_heading);
    blockPageRenderer.insecureBody = context.getString(R.string.shield_insecure_body);
    blockPageRenderer.blockedHeading = context.getString(R.string.shield_blocklisted_heading);
    blockPageRenderer.blockedBody = context.getString(R.string.shield_blocklisted_body);
    blockPageRenderer.siteLabel = context.getString(R.string.shield_site);
    blockPageRenderer.continueLabel = context.getString(R.string.shield_continue);
    blockPageRenderer.neverLabel = context.getString(R.string.shield_never);
    blockPageRenderer.backLabel = context.getString(R.string.shield_back);
    blockPageRenderer.footer = context.getString(R.string.shield_footer);

    WebShieldProxy webShieldProxy = new WebShieldProxy(
            contextHolder,
            shieldNotifier,
            socketConnector,
            blockPageRenderer,
            sharedCache);
    // The AcceptRunnable runs on its own named thread; as a daemon thread it does not keep the
    // process alive, and since it starts before the proxy is returned, it may already be running
    // when the caller gets the proxy.
    Thread acceptThread = new Thread(
            new AcceptRunnable(5, webShieldProxy), "web-shield-accept");
    acceptThread.setDaemon(true);
    acceptThread.start();
    return webShieldProxy;
  }
}
