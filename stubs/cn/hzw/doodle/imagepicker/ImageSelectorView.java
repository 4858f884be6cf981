// Stand-in for the Doodle library (not served here): holds the listener of the image choice.
package cn.hzw.doodle.imagepicker;

import java.util.List;

public class ImageSelectorView {

    public interface ImageSelectorListener {
        void onCancel();

        void onEnter(List<String> pathList);
    }
}
