/*
 * Serializable common supertype that lets different content items share one List<BaseContent>.
 */
package net.minebex.soccer.ui.content;

import java.io.Serializable;

public class BaseContent implements Serializable{

}
