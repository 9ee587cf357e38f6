package org.daltenia.fxclient.elements;

/**
 * Element whose component can be aligned by its container.
 */
public interface IPageElementAlignable
{
    /**
     * The meaning of the align code is up to each implementation.
     */
    public void applyAllign(int align);
}
