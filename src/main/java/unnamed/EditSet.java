package unnamed;

public final class EditSet {
}
