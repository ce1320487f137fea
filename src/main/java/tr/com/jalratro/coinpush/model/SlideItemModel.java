/*
 * Plain holder pairing a text string with an int array, both set by the constructor and read back
 * through getters with no setters.
 */
package tr.com.jalratro.coinpush.model;

public class SlideItemModel {
    private String text;
    private int[] imgs;

    public SlideItemModel(String text, int[] imgs) {
        this.text = text;
        this.imgs = imgs;
    }

    public String getText() {
        return text;
    }

    public int[] getImgs() {
        return imgs;
    }
}
