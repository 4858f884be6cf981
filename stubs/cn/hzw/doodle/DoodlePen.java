// Stand-in for the Doodle library (not served here): the pens.
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodlePen;

public enum DoodlePen implements IDoodlePen {
    BRUSH, BURSH_INK, MOSAIC, COPY, ERASER, TEXT, BITMAP
}
