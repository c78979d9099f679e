// Library members and cases moved out of unnamed/DaemonThreadFactory.java, verbatim; not compiled.
            case 0:
                return new ThreadWrapper(runnable);
