// Library members and cases moved out of unnamed/ClickHandler.java, verbatim; not compiled.
            case 0:
                /**
                 * The resolved Method is cached in dialog and its receiver in context on the first
                 * click, so the context walk runs once per handler.
                 */
                Method mResolvedMethod = (Method) this.dialog;
                if (mResolvedMethod == null) {
                    Context context = this.view.getContext();
                    String methodName = (String) this.source;

                    // Walks from the view's context through each ContextWrapper base context. It
                    // takes the first non-restricted context whose class has a public
                    // methodName(View); getMethod finds public methods only, inherited ones
                    // included.
                    while (true) {
                        if (context != null) {
                            try {
                                if (!context.isRestricted()) {
                                    mResolvedMethod = context.getClass().getMethod(methodName, View.class);
                                    if (mResolvedMethod != null) {
                                        this.dialog = mResolvedMethod;
                                        this.context = context;
                                        break;
                                    }
                                }
                            } catch (NoSuchMethodException ignored) {
                            }

                            // A context that is not a wrapper ends the chain; setting it to null
                            // makes the next pass fall through to the error.
                            if (context instanceof ContextWrapper) {
                                context = ((ContextWrapper) context).getBaseContext();
                                continue;
                            }

                            context = null;
                            continue;
                        }

                        // No context matched, so the error names the view class and, when the id
                        // is not -1, its resource entry name.
                        int id = this.view.getId();
                        String idText;
                        if (id == -1) {
                            idText = "";
                        } else {
                            idText = " with id '" + this.view.getContext().getResources().getResourceEntryName(id) + "'";
                        }
                        throw new IllegalStateException("Could not find method " + methodName + "(View) in a parent or ancestor Context for android:onClick attribute defined on view " + this.view.getClass() + idText);
                    }
                }

                /**
                 * Invokes the cached method on the context where it was found, passing the clicked
                 * view. Reflective failures are rethrown unchecked with the cause kept.
                 */
                try {
                    ((Method) this.dialog).invoke(this.context, v);
                    return;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Could not execute non-public method for android:onClick", e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Could not execute method for android:onClick", e);
                }
    /**
     * Only the view and the method name are stored. Lookup waits for the first click, so a missing
     * method surfaces then rather than here.
     */
    public ClickHandler(View view, String methodName) {
        this.mode = 0;
        this.view = view;
        this.source = methodName;
    }
