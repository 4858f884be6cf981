// Stand-in for the Doodle library (not served here): a kind of pen.
package cn.hzw.doodle.core;

public interface IDoodlePen {
}
