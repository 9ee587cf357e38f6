package org.daltenia.fxclient.elements;

/**
 * Marker of container elements that decide whether their children are visible to the user (tabs,
 * hideables); the elements below them learn their nearest one through setVisibilityMgr.
 */
public interface IManageVisibilityToUser
{

}
