// Library members and cases moved out of unnamed/TaskRunnable.java, verbatim; not compiled.
            case 0:
                /**
                 * Case 0 opens an overflow submenu: the payload is the popup to show and the
                 * target is the helper that owns the menu and its anchor view.
                 */
                OverflowPopupHelper subMenuPopupWindow = (OverflowPopupHelper) payload;
                ActionMenuHelper helper = (ActionMenuHelper) this.target;
                MenuPopupPresenter menuDropdown = helper.menu;

                /**
                 * The menu's callback hears of the mode change before the popup appears; a null
                 * menu or callback just skips the notice.
                 */
                if (menuDropdown != null) {
                    MenuCallback callback = menuDropdown.callback;
                    if (callback != null) {
                        callback.onMenuModeChange(menuDropdown);
                    }
                }
                View anchor = (View) helper.menuView;
                /**
                 * A popup is shown or recorded only while the anchor is attached to a window
                 * (non-null token); otherwise nothing is recorded, yet the pending runnable is
                 * still cleared below.
                 */
                if (anchor != null && anchor.getWindowToken() != null) {
                    if (!subMenuPopupWindow.isShowing()) {
                        // The popup can only be shown once it has an anchor view
                        if (subMenuPopupWindow.anchorView != null) {
                            subMenuPopupWindow.showPopup(0, 0, false, false);
                            helper.overflowPopup = subMenuPopupWindow;
                        }
                    } else {
                        // A popup that is already showing is only recorded as the overflow popup
                        // and is not shown again.
                        helper.overflowPopup = subMenuPopupWindow;
                    }
                }
                /**
                 * Cleared on every path out of this case, so the helper no longer treats an open
                 * as pending.
                 */
                helper.pendingOpenRunnable = null;
                break;
            case 1:
                RecreationWatcher lifecycleProxy = (RecreationWatcher) payload;
                /**
                 * Case 1 marks the target as the activity being recreated.
                 */
                lifecycleProxy.recreatingActivity = this.target;
                break;
            case 2:
                RecreationWatcher lifecycleProxy2 = (RecreationWatcher) this.target;
                Application application = (Application) payload;
                application.unregisterActivityLifecycleCallbacks(lifecycleProxy2);
                break;
            case 3:
                Object activity = this.target;
                Object activityThread = payload;
                try {
                    // Case 3 prefers the three-argument stop call with a reason when that method
                    // was found, otherwise it falls back to performStop.
                    Method method = RecreatorReflection.performStopWithReason;
                    if (method != null) {
                        method.invoke(activityThread, activity, Boolean.FALSE, "AppCompat recreation");
                        break;
                    }

                    RecreatorReflection.performStop.invoke(activityThread, activity, Boolean.FALSE);
                    break;
                } catch (RuntimeException e) {
                    // RuntimeException subclasses are swallowed; a plain RuntimeException is
                    // rethrown only when its message starts with "Unable to stop".
                    if (e.getClass() != RuntimeException.class) {
                        break;
                    }

                    if (e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    break;
                } catch (Throwable e) {
                    String str = "Exception while invoking performStopActivity";
                    Log.e("ActivityRecreator", str, e);
                    break;
                }
            case 10:
                SocketConnector connector = (SocketConnector) payload;
                Typeface font = (Typeface) this.target;
                AppUtils utilities = (AppUtils) connector.callback;
                /**
                 * Case 10 hands the font to the connector's callback only when one is set.
                 */
                if (utilities != null) {
                    utilities.applyTypeface(font);
                }
                break;
