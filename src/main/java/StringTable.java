/** One language's strings, by index. */
final class StringTable {

    private final String[] strings;

    StringTable(String[] strings) {
        this.strings = strings;
    }

    String get(int index) {
        return strings[index];
    }
}
