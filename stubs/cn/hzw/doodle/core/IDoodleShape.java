// Stand-in for the Doodle library (not served here): a kind of stroke shape.
package cn.hzw.doodle.core;

public interface IDoodleShape {
}
