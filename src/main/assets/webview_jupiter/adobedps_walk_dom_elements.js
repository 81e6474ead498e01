/* Injected after the event bridge. This viewer needs no walk over the page's elements. */
