// Stand-in for the host platform: kinds of data set joins (the left join is the one used).
package kd.bos.algo;

public enum JoinType {
    LEFT
}
