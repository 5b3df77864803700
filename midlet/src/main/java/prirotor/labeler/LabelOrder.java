/*
 * Ranking used by LabelLayout's heapsort; a positive result ranks this after other.
 */
package prirotor.labeler;

interface LabelOrder {
    int compareTo(LabelOrder other);
}
