/*
 * Empty abstract base that LabelLayout extends; it declares no members.
 */
package prirotor.labeler;

public abstract class LabelContainer {
}
