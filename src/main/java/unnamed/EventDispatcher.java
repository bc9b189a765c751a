/*
 * Routes recorded touch points to rectangular hit zones. Arrays of HitZone are registered under a
 * key. Focusing a key makes its group active and drops the group focused before it. findById,
 * dispatchPointer and render walk only the active groups. The canvas stores press and release
 * points through setPress and setRelease. initialize must run before register or focus, since both
 * use the table it creates.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EventDispatcher {
    /**
     * An x field of -1 means no pending point. After setPress or setRelease, a press and a release
     * are never both pending, since each call clears the other.
     */
    public static int pressX = -1;
    public static int pressY = -1;
    public static int releaseX = -1;
    public static int releaseY = -1;
    private static Hashtable handlers;
    private static Vector activeGroups;
    private static Object focusedKey = null;
    public static boolean drawActiveGroups = false;

    public static void setPress(int x, int y) {
       pressX = x;
       pressY = y;
       releaseX = -1;
       releaseY = -1;
    }

    public static void setRelease(int x, int y) {
       pressX = -1;
       pressY = -1;
       releaseX = x;
       releaseY = y;
    }

    public static void initialize() {
       handlers = new Hashtable();
       activeGroups = new Vector(0, 1);
    }

    public static boolean register(Object key, HitZone[] zones) {
       // A key that is already present keeps its first group; the new array is ignored and false
       // is returned.
       boolean added = !handlers.containsKey(key);
       if (added) {
          handlers.put(key, zones);
       }

       return added;
    }

    public static HitZone findById(int id) {
       HitZone[][] groups = new HitZone[activeGroups.size()][];
       activeGroups.copyInto(groups);
       for(int g = 0; g < groups.length; g++) {
          HitZone[] zones = groups[g];
          for(int z = 0; z < zones.length; ++z) {
             HitZone zone = zones[z];
             if(zone.id == id) {
                 return zone;
             }
          }
       }
       return null;
    }

    private static void removeGroup(Object key) {
       activeGroups.removeElement(handlers.get(key));
    }

    public static void focus(Object key) {
       if (handlers.containsKey(key)) {
          // The new group is added before the old one is removed. Focusing the key that already
          // has focus removes the first copy and leaves one in place.
          activeGroups.addElement(handlers.get(key));
          if (focusedKey != null) {
             removeGroup(focusedKey);
          }

          focusedKey = key;
       }

    }

    public static void dispatchPointer() {
       if (activeGroups != null && (pressX != -1 || releaseX != -1)) {
          boolean releaseMissed = true;
          HitZone[][] groups = new HitZone[activeGroups.size()][];
          // The loops run over a snapshot array, so changes to activeGroups during the walk do not
          // affect this pass.
          activeGroups.copyInto(groups);
          for(int g = 0; g < groups.length; g++) {
             HitZone[] zones = groups[g];
             for(int z = 0; z < zones.length; ++z) {
                HitZone zone = zones[z];
                if(pressX != -1 && zone.contains(pressX, pressY)) {
                   zone.fire();
                   // If the zone's triggered flag is false after firing, the rest of this group is
                   // skipped, but later groups are still tested.
                   if(!zone.triggered) break;
                }
                if(releaseX != -1 && zone.contains(releaseX, releaseY)) {
                   releaseMissed = false;
                   zone.releaseAction();
                   if(!zone.triggered) break;
                }
             }
          }
          // Only a release that hit some zone is consumed. Otherwise the press point is cleared
          // and a missed release stays pending.
          if(releaseMissed) {
             pressX = -1;
             pressY = -1;
          } else {
             releaseX = -1;
             releaseY = -1;
          }
       }
    }

    public static void render(Graphics graphics) {
       if(drawActiveGroups) {
          if(activeGroups != null && activeGroups.size() >= 1) {
             HitZone[][] groups = new HitZone[activeGroups.size()][];
             activeGroups.copyInto(groups);
             for(int g = 0; g < groups.length; g++) {
                HitZone[] zones = groups[g];
                for(int z = 0; z < zones.length; ++z) {
                   zones[z].paint(graphics);
                }
             }
          }
       }
    }
 }
