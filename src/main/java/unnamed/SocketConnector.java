package unnamed;

public final class SocketConnector {
}
