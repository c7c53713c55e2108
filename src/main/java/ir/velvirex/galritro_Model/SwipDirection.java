/*
 * Enumerates the swipe direction choices: all, left, right or none.
 */
package ir.velvirex.galritro_Model;

public enum SwipDirection
{
    all, left, right, none;
}
