/*
 * Builds a banner ad and loads it into its BannerAdWebView. It first checks the ad view,
 * AdManager2.instance, the web view, the config and the activity. It then sizes the container from
 * the screen or parent width, picks the local HTML or image file that matches the config's
 * resource type, and loads it with an initial scale derived from the resource width. After
 * loading, it adds an optional logo whose handler messages come from a TimedMessageTask on the
 * single-thread scheduler, and logs the impression. Without a config file it loads the ad view's
 * fallbackHtml instead.
 */
package com.calmelia.mocast;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.Logger;
import com.brivono.SystemUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 初始化横幅广告任务类
 */
final class BannerLoader implements Runnable {
  IMochaAdView adView;
  /**
   * A single worker thread, so scheduled logo tasks run one at a time in order.
   */
  ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  Future scheduledTask = null;
  Thread thread = null;

  public BannerLoader(IMochaAdView adView) {
    this.adView = adView;
  }

  /**
   * Sets the flag first so BannerClickListener won't schedule another run. The executor calls the
   * Thread's run method directly; the thread itself is never started.
   */
  public final void schedule(IMochaAdView adView, Thread thread, long delay) {
    adView.logoTaskScheduled = true;
    this.scheduledTask = this.scheduler.schedule(thread, delay, TimeUnit.MILLISECONDS);
  }

  @Override
  public final void run() {
    if (this.adView == null) {
      Logger.logErrorMessage("Init banner fail,CalmeLiaAdView is null");
    } else {
      // Banners load only after AdManager2.instance exists.
      if (AdManager2.instance == null) {
        Logger.logErrorMessage("admanage is null");
        return;
      }
      BannerAdWebView bannerAdWebView = (BannerAdWebView) adView.adWebView;
      ConfigFile configFile = adView.configFile;
      if (bannerAdWebView == null) {
        Logger.logErrorMessage("init banner fail, bannerad is null;");
      } else if (configFile == null && adView.useConfigFile) {
        Logger.logErrorMessage("init banner fail, configFile is null;");
      } else {
        // activityRef is weak, so an activity that has been collected ends the run here.
        Activity activity = (Activity) this.adView.activityRef.get();
        if (activity == null) {
          Logger.logErrorMessage("updata banner fail, activity is null");
        } else {
          SystemUtil.getInstance();
          String path = SystemUtil.getStoragePath(activity);
          if (path == null) {
            Logger.logErrorMessage("getpath fail, context is null");
          } else {
            // The ad view stays hidden during resizing and loading. AdWebViewClient shows the web
            // view and container once the page finishes.
            this.adView.setVisibility(View.INVISIBLE);
            View view = (View) this.adView.getParent();

            SystemUtil.getInstance();
            int scWidth = SystemUtil.getScreenWidth(activity);
            int viewWidth = scWidth;
            int viewPaddingRight = 0;
            int viewPaddingLeft = 0;

            // Banners not from a map need the parent's width and padding, and stop if there is no
            // parent. Map banners keep the full screen width and only warn.
            if (!bannerAdWebView.fromMap) {
              if (view == null) {
                Log.w("Acme Ads", "parent view is null!!");
                return;
              }

              viewWidth = view.getWidth();
              viewPaddingRight = view.getPaddingRight();
              viewPaddingLeft = view.getPaddingLeft();
            } else {
              if (view == null) {
                Log.w("Acme Ads", "parent view is null!!");
              }

            }
            if (this.adView.useConfigFile) {
              AdResource resource = configFile.getAdResource();
              double realWidth = bannerAdWebView.bannerWidth;
              if (!bannerAdWebView.fromMap) {
                // Shrinks the configured width by the screen space the parent does not offer.
                // Example: bannerWidth 720, screen 720, parent 700 with 10 padding on each side
                // gives 720 - (720 - 680) = 680.
                realWidth = bannerAdWebView.bannerWidth - (scWidth - (viewWidth - viewPaddingRight - viewPaddingLeft));
              }

              // Keeps the banner's aspect ratio. With bannerHeight 110, the height is 680 / 720 *
              // 110 ≈ 103.9.
              double realHeight = realWidth / bannerAdWebView.bannerWidth * bannerAdWebView.bannerHeight;

              // idText must hold an integer, or parseInt throws. For example, 680 / 320 gives a
              // scale of 2.125.
              resource.scale = realWidth / (double) Integer.parseInt(resource.idText);

              if (bannerAdWebView.fromMap) {
                // Map banners scale from the full bannerWidth and size the container to the
                // unadjusted banner width and height.
                resource.scale = bannerAdWebView.bannerWidth / (double) Integer.parseInt(resource.idText);
                if (bannerAdWebView.container == null) {
                  return;
                }
                RelativeLayout.LayoutParams adContainerLParam = new RelativeLayout.LayoutParams(
                    (int) bannerAdWebView.bannerWidth, (int) bannerAdWebView.bannerHeight);
                bannerAdWebView.container.setLayoutParams(adContainerLParam);
              } else {
                if (bannerAdWebView.container == null) {
                  return;
                }
                RelativeLayout.LayoutParams adContainerLParam = new RelativeLayout.LayoutParams((int) realWidth,
                    (int) realHeight);
                bannerAdWebView.container.setLayoutParams(adContainerLParam);
              }

              // WebView's initial scale is a percentage, so 2.125 becomes 212 after truncation.
              int scale = (int) (resource.scale * 100);

              Logger.logVerbose();

              String pathStr = path + "/" + configFile.getResourceDir();
              if (this.adView.configFile.resType == ConfigFile.ResType.Html) {
                this.adView.configFile.prepareResources(activity);
              }
              if (this.adView.configFile.resType == ConfigFile.ResType.Html) {

                  // For Html, the type's file name is searched anywhere under the resource
                  // directory. LocalHtml searches only under its res subfolder.
                  pathStr = pathStr + "/" + SystemUtil.getInstance().findFileRecursive(pathStr, configFile.resType.getFileName());

                // With visible false, AdWebViewClient reloads the page once and calls prepareOwner
                // instead of showing it, provided the owner is ready.
                bannerAdWebView.visible = false;

              } else if (this.adView.configFile.resType == ConfigFile.ResType.LocalHtml) {

                String resPath = pathStr + "/" + "res";
                pathStr = pathStr + "/" + "res" + "/"
                    + SystemUtil.getInstance().findFileRecursive(resPath, configFile.resType.getFileName());

                bannerAdWebView.visible = false;
              } else {
                if (this.adView.configFile.resType == ConfigFile.ResType.Localimage) {

                  String resDir = pathStr + "/" + "res" + "/";
                  String[] files = null;
                  // File.list returns null for a missing or unreadable directory, which is treated
                  // the same as an empty folder.
                  files = new File(resDir).list();
                  if (files == null || files.length == 0) {
                    Logger.logErrorMessage("init banner fail, res is empty");
                    return;
                  }

                  String fileName = files[0];
                  // File.list has no fixed order. A .db entry listed first is skipped in favour of
                  // the second entry, so a res folder holding only a .db file fails. The chosen
                  // name is then searched across the whole resource directory.
                  if(files[0].endsWith(".db")){
                      if (files.length < 2) {
                        Logger.logErrorMessage("init banner fail, res is empty");
                        return;
                      }
                      fileName = files[1];
                  }

                  pathStr = pathStr + "/" + SystemUtil.getInstance().findFileRecursive(pathStr, fileName);
                }
                // Image types and any other resource type are marked visible, so AdWebViewClient
                // shows them as soon as they load.
                bannerAdWebView.visible = true;
              }

              // Clears the previous web view and logo before adding the web view again, so
              // repeated runs don't stack children.
              bannerAdWebView.container.removeAllViews();
              bannerAdWebView.container.addView(
                  bannerAdWebView, new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.WRAP_CONTENT,
                      RelativeLayout.LayoutParams.WRAP_CONTENT));
              bannerAdWebView.stopLoading();
              bannerAdWebView.getSettings().setUseWideViewPort(true);
              bannerAdWebView.setInitialScale(scale);
              // HTML and image files alike are opened as file URLs in the same WebView.
              bannerAdWebView.loadUrl("file://" + pathStr);

              // createLogoView can return null; in that case no logo and no timed task are set up.
              View logo = BannerAdWebView.createLogoView(adView);
              if (logo != null) {
                this.thread = new Thread(new TimedMessageTask(this, logo));
                logo.setClickable(true);
                // The first logo cycle starts 2000 ms after loading. A tap triggers one
                // immediately only while logoTaskScheduled is false.
                schedule(adView, this.thread, 2000);
                logo.setOnClickListener(new BannerClickListener(this));
                RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Pins the logo to the container's bottom-right corner, on top of the ad.
                logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                logo.setPadding(0, 0, 0, 0);
                bannerAdWebView.container.addView(logo, logoParams);
              }

              // The impression is logged as soon as loading starts, not when the page finishes.
              this.adView.sendImpressAdLog(configFile);

            } else {

              if (bannerAdWebView.container == null) {
                return;
              }
              bannerAdWebView.setBackgroundColor(Color.WHITE);
              bannerAdWebView.stopLoading();
              bannerAdWebView.container.removeAllViews();
              // With a null base URL, relative links in fallbackHtml have no base to resolve
              // against; this branch sets no scale and adds no logo.
              bannerAdWebView.loadDataWithBaseURL(null,
                  this.adView.fallbackHtml.toString(), "text/html", "utf-8", null);
              bannerAdWebView.container.addView(
                  bannerAdWebView,
                  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                      RelativeLayout.LayoutParams.WRAP_CONTENT));
            }

          }
        }
      }
    }
  }
}
