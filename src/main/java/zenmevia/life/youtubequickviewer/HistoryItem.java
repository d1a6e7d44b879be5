/*
 * Holds one history entry's title, length, link and load time as text, matching the columns of
 * history_table.
 */
package zenmevia.life.youtubequickviewer;

class HistoryItem {

    public String title;
    public String length;
    public String link;
    public String loadTime;

    public HistoryItem(String title, String length, String link, String loadTime) {
        this.title = title;
        this.length = length;
        this.link = link;
        this.loadTime = loadTime;
    }
}
