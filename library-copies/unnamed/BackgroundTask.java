// Library members and cases moved out of unnamed/BackgroundTask.java, verbatim; not compiled.
            case 4:
                ((ResultConsumer) this.payload).accept(this.target);
                return;
