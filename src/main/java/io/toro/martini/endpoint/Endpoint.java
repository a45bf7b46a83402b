/*
 * Common view of endpoints: a name, plus the enum of endpoint kinds, which holds only FTP_CLIENT.
 */
package io.toro.martini.endpoint;

/**
 * An endpoint of the integration server: a named source of events of one type.
 */
interface Endpoint {

    String name();

    enum Type {
        FTP_CLIENT
    }
}
