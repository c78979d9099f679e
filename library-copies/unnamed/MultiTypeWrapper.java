// Library members and cases moved out of unnamed/MultiTypeWrapper.java, verbatim; not compiled.
    public static MultiTypeWrapper obtainCollectionItemInfo(boolean selected, int rowIndex,
                                                            int rowSpan,
                                                            int columnIndex, int columnSpan) {
        return new MultiTypeWrapper(0, AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan,
                columnIndex, columnSpan, false, selected));
    }

    public void resetState() {
        DelegateState state = ((ActivityDelegate) this.target).store;
        if (state.host != null) {
            state.saved = false;
            state.stopped = false;
            state.retainedState.getClass();
            Iterator it = state.registry.getAll().iterator();
            while (it.hasNext()) {
                Object entry = it.next();
                if (entry != null) {
                    Check.verify();
                    return;
                }
            }
        }
    }

    /**
     * target holds flat pairs: names at even indexes, values at odd ones. After removing a pair, i
     * is stepped back so the same index is checked again, since it now holds the next pair. Names
     * match case-insensitively.
     */
    public void removeHeader(String name) {
        ArrayList headersArray = (ArrayList) this.target;
        int i = 0;
        while (i < headersArray.size()) {
            if (name.equalsIgnoreCase((String) headersArray.get(i))) {
                headersArray.remove(i);
                headersArray.remove(i);
                i -= 2;
            }
            i += 2;
        }
    }

    @Override
    public void onItemChanged(MenuPopupPresenter menu, boolean flag) {
        if (menu instanceof MenuItemWrapper) {
            ((MenuItemWrapper) menu).parentMenu.getRootMenu().close(false);
        }
        ItemCallback itemCallback = ((MenuDispatcher) this.target).callback;
        if (itemCallback != null) {
            itemCallback.onItemChanged(menu, flag);
        }
    }

    public void addHeader(String name, String value) {
        value.getClass();
        NetworkUtils.checkHeaderName(name);
        NetworkUtils.checkHeaderValue(value, name);
        // Validation runs before removal, so a bad name or value leaves existing headers
        // untouched. The new header replaces all same-named ones, and its value is stored trimmed.
        removeHeader(name);
        value.getClass();
        ArrayList headersArray = (ArrayList) this.target;
        headersArray.add(name);
        headersArray.add(StringUtils.trim(value).toString());
    }

    @Override
    public Object getWrappedObject() {
        return this;
    }

    @Override
    public ContentInfoWrapper build() {
        return new ContentInfoWrapper(new MultiTypeWrapper(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public ClipData getClipData() {
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public boolean onItemClick(MenuPopupPresenter item, MenuItem itemImpl) {
        MenuActionHandler callback = ((ActionMenuView) this.target).A;
        if (callback != null) {
            ((MenuClickListener) callback).owner.menuHelper.refresh();
        }
        return false;
    }

    @Override
    public void onItemHoverExit(MenuPopupPresenter menuItemImpl, MenuItem menuItem) {
        ((MenuState) this.target).handler.removeCallbacksAndMessages(menuItemImpl);
    }

    @Override
    public boolean onProgress(float f) {
        // A zero value is not consumed. Otherwise any running fling is stopped before scrolling by
        // the value.
        if (f != 0.0f) {
            reset();
            ((NestedScrollView) this.target).k((int) f);
            return true;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int i, float f) {
    }

    @Override
    public Iterator iterator() {
        return ((List) this.target).iterator();
    }

    @Override
    public boolean accepts(MenuPopupPresenter item) {
        MenuDispatcher view = (MenuDispatcher) this.target;
        if (item == view.menu) {
            return false;
        }
        MenuItemWrapper subMenu = (MenuItemWrapper) item;
        subMenu.item.getClass();
        ItemCallback targetCallback = view.callback;
        if (targetCallback != null) {
            return targetCallback.accepts(item);
        }
        return false;
    }

    @Override
    public void showNextItem(MenuPopupPresenter current, op itemImpl) {
        MenuState dispatcher = (MenuState) this.target;
        Handler handler = dispatcher.handler;
        // Clears all pending callbacks, including scheduled item tasks, before looking up the
        // menu.
        handler.removeCallbacksAndMessages(null);
        ArrayList subMenuList = dispatcher.menuHolders;
        int menuIndex = -1;
        int i = 0;
        while (true) {
            if (i < subMenuList.size()) {
                if (current != ((MenuCallbackHolder) subMenuList.get(i)).menu) {
                    i++;
                } else {
                    menuIndex = i;
                    break;
                }
            } else {
                break;
            }
        }
        // If the menu is not registered, nothing is rescheduled, even though pending callbacks
        // were already cleared.
        if (menuIndex == -1) {
            return;
        }
        int nextMenuIndex = menuIndex + 1;
        MenuCallbackHolder nextCallback = nextMenuIndex < subMenuList.size()
                ? (MenuCallbackHolder) subMenuList.get(nextMenuIndex)
                : null;
        ActionTask itemTask = new ActionTask(this, nextCallback, itemImpl, current, 1);
        // Posts the task with current as its token 200 ms later, so onItemHoverExit can cancel it
        // by that token.
        handler.postAtTime(itemTask, current, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public void reset() {
        ((NestedScrollView) this.target).e.abortAnimation();
    }

    @Override
    public void setFlags(int i) {
        ClipHelper.setFlags((ContentInfo.Builder) this.target, i);
    }

    @Override
    public int getFlags2() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    @Override
    public void onResultReceived(int code, Object data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        // Only codes 6, 7 and 8 log, with data as the Throwable. Every code, including unknown
        // ones, is still set as the result code.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public void onMenuChanged(MenuPopupPresenter menu) {
        MenuClickListener listener = ((ActionMenuView) this.target).v;
        if (listener != null) {
            listener.onMenuChanged(menu);
        }
    }

    @Override
    public boolean onSpanMatch(CharSequence text, int start, int end, SpanMatch spanPool) {
        if (TextUtils.equals(text.subSequence(start, end), (String) this.target)) {
            // On a match, the low two flag bits are kept, 4 is set, and false is returned. Any
            // other text returns true.
            spanPool.flags = (spanPool.flags & 3) | 4;
            return false;
        }
        return true;
    }

    public ej getHeadersArray() {
        return new ej((String[]) ((ArrayList) this.target).toArray(new String[0]));
    }

    @Override
    public void setLinkUri(Uri uri) {
        ClipHelper.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public int getSource2() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void setExtras(Bundle bundle) {
        ClipHelper.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    /**
     * Closes only connections with no active calls. noNewCalls is set under the connection lock,
     * and the socket is closed after the lock is released.
     */
    public void closeIdleSockets() {
        tt pool = (tt) this.target;
        Iterator it = pool.connections.iterator();
        it.getClass();
        while (it.hasNext()) {
            PooledConnection connection = (PooledConnection) it.next();
            connection.getClass();
            Socket socket = null;
            synchronized (connection) {
                if (connection.activeCalls.isEmpty()) {
                    it.remove();
                    connection.noNewCalls = true;
                    socket = connection.socket;
                    socket.getClass();
                }
            }
            if (socket != null) {
                a30.closeSilently(socket);
            }
        }
        // Pending cleanup work is cancelled once the pool holds no connections.
        if (pool.connections.isEmpty()) {
            pool.cleanupQueue.cancelAll();
        }
    }

    @Override
    public float getProgress() {
        // Returns the negated vertical scroll factor.
        return -((NestedScrollView) this.target).getVerticalScrollFactorCompat();
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // Only kind 12 has its own string form.
            case 12:
                return "ContentInfoCompat{" + this.target + "}";
            default:
                return super.toString();
        }
    }

            case 20:
                this.target = new ArrayList(20);
                break;
            case 22:
                // The true flag makes iteration follow access order rather than insertion order.
                this.target = new LinkedHashMap(0, 0.75f, true);
                break;
            default:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                timeUnit.getClass();
                tt connectionPool = new tt(Logger2.defaultInstance);
                this.target = connectionPool;
                break;
        }
    }

    public MultiTypeWrapper(BottomSheetBehavior behavior) {
        this(7, behavior);
        new SwitchRunnable(1, this);
    }

    public MultiTypeWrapper(TextView tv) {
        this(18, new TextViewHelper(tv));
    }

    public MultiTypeWrapper(EditText editText) {
        this(16, new EditSet(editText, 10));
    }

    public MultiTypeWrapper(Uri uri, ClipDescription clipDescription, Uri linkUri) {
        this.kind = 21;
        // API 25 and above use ContentInfoApi25. Older releases use AllowListStore.
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new ContentInfoApi25(uri, clipDescription, linkUri);
        } else {
            this.target = new AllowListStore(uri, clipDescription, linkUri);
        }
    }

    public MultiTypeWrapper(ContentInfo content) {
        this.kind = 12;
        content.getClass();
        this.target = content;
    }

    public MultiTypeWrapper(ClipData clipData, int i) {
        this(11, ClipHelper.createBuilder(clipData, i));
    }
