package com.lanretro.cas.ucf.sensors.DB;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gives the statements that queries run on.
 */
interface IConnectionManager {

    /**
     * @return the statement for the query on the current connection
     */
    PreparedStatement getPreparedStatement(Query query) throws SQLException;
}
