// Library members and cases moved out of unnamed/AppRouteFilter.java, verbatim; not compiled.
    /**
     * Records the failure, if any, and hands the outcome to the failure handler.
     */
    public IOException handleFailure(boolean routeException, boolean requestSendStarted, IOException e) {
        // The failure methods cast the untyped fields to FailureHandler, RouteTracker and
        // RouteSelector, so they need an instance built with the second constructor.
        FailureHandler failureHandler = (FailureHandler) context;
        if (e != null) {
            trackFailure(e);
        }
        return failureHandler.messageDone(this, requestSendStarted, routeException, e);
    }

    /**
     * Reads the response headers and, if there are any, binds the result to this instance.
     * An IOException is recorded before it is rethrown.
     */
    public Exchange acquireConnection(boolean expectContinue) {
        try {
            Exchange result = ((RouteSelector) appList).readResponseHeaders(expectContinue);
            if (result != null) {
                result.owner = this;
            }
            return result;
        } catch (Exception e) {
            if (e instanceof IOException) {
                trackFailure((IOException) e);
            }
            throw sneakyThrow(e);
        }
    }

    /** Responds to the failure of {@code e}. May mark the connection as unhealthy. */
    public void trackFailure(IOException e) {
        this.includeMode = true;
        ((RouteTracker) packageManager).recordFailure(e);
        ConnectionState connection = ((RouteSelector) appList).connection();
        FailureHandler failureHandler = (FailureHandler) context;
        // The failure counters and flags are changed while holding the connection's lock, so they
        // stay consistent with other code that locks the same connection.
        synchronized (connection) {
            if (e instanceof Http2ErrorException) {
                // The first error with code 8 is only counted. From the second one on, the
                // connection takes no new exchanges and the route failure count goes up.
                if (((Http2ErrorException) e).errorCode == 8) {
                    connection.refusedStreamCount++;
                    if (connection.refusedStreamCount > 1) {
                        connection.noNewExchanges = true;
                        connection.routeFailureCount++;
                    }
                } else if (((Http2ErrorException) e).errorCode != 9 || !failureHandler.canceled) {
                    connection.noNewExchanges = true;
                    connection.routeFailureCount++;
                }
            } else if (connection.http2Connection == null || e instanceof FailureException) {
                connection.noNewExchanges = true;
                // Only a connection that never succeeded counts the route as failed.
                if (connection.successCount == 0) {
                    ConnectionState.connectFailed(failureHandler.client, connection.route, e);
                    connection.routeFailureCount++;
                }
            }
        }
    }

    /**
     * This constructor reuses the same fields for failure tracking: context holds the handler,
     * packageManager the tracker, and appList the selector.
     */
    public AppRouteFilter(FailureHandler failureHandler, RouteTracker routeTracker, RouteSelector routeSelector) {
        this.context = failureHandler;
        this.packageManager = routeTracker;
        this.appList = routeSelector;
        this.uidCache = routeSelector.connection();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
