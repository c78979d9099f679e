// Library members and cases moved out of unnamed/BackgroundTask2.java, verbatim; not compiled.
            case 5: {
                Object result = null;

                try {
                    // A failing call still posts a callback, with a null result.
                    result = ((CallableTask) this.subject).call();
                } catch (Exception ignored) {
                }

                ((Handler) this.owner).post(new BackgroundTask(((ResultTarget) this.payload), result, 4, false));
                break;
            }
    /**
     * Type 5 runs a CallableTask; owner, subject and payload stay null until assigned.
     */
    public BackgroundTask2() {
        this.type = 5;
    }
