/*
 * Empty class used only as a parameter type of IdleRepaintThread's constructor.
 */
package com.bridato.snc.core.repaint;

final class RepaintTag {

}
