// Library members and cases moved out of unnamed/NamedThreadFactory2.java, verbatim; not compiled.
            case 0:
                return new ThreadWrapper(runnable);
