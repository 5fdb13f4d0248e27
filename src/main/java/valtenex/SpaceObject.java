/*
 * A node in the canvas's doubly linked list headed by firstObject, kept in ascending z order. The
 * list is drawn in that order. sortByZ moves an object only toward the head, so it repairs the
 * order only for objects whose z decreased. unlink detaches a node and moves the head forward when
 * the node was first.
 */
package valtenex;

class SpaceObject {
    boolean active;
    int x, y, z;
    int vx, vy, vz;

    SpaceObject prev;
    SpaceObject next;

    private final SpaceCanvas game;

    SpaceObject(SpaceCanvas owner) {
        game = owner;

        active = false;
        prev = null;
        next = null;
    }

    void draw() {
    }

    final void sortByZ() {
        SpaceObject iter = prev;
        // check the current position
        if ((iter == null)
                || (iter.z <= z)) {
            return;
        }

        // find the new position
        while ((iter.prev != null)
                && (iter.prev.z > z)) {
            iter = iter.prev;
        }

        // and move out of the list
        unlink();

        // insert between these
        prev = iter.prev;
        if (prev != null) {
            prev.next = this;
        }
        next = iter;
        iter.prev = this;

        if (game.firstObject == iter) {
            game.firstObject = this;
        }
    }

    void unlink() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }

        // Without this, firstObject would keep pointing at the detached node.
        if (game.firstObject == this) {
            game.firstObject = next;
        }

        prev = next = null;
    }


}
