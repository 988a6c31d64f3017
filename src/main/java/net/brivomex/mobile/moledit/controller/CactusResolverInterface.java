/*
 * Declares a structure resolver whose two methods take a Runnable to run afterwards; the base
 * address can be overridden through the cactus.url system property.
 */
package net.brivomex.mobile.moledit.controller;

import net.brivomex.applet.model.Model;

public interface CactusResolverInterface {
  public final String BASE_URL = System.getProperty("cactus.url", "https://cactus.nci.nih.gov/chemical/structure/");
  public final String RESOLVER_OPTIONS = "format=sdf&get3d=true";

  public void resolveByName(String name, Runnable callback);

  public void resolveByStructure(Model model, Runnable callback);
}
