/*
 * Stand-in for the platform's ORM: loads the rows of an entity (a table or view of the database),
 * with the filters' values bound as parameters.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Unlike the platform's load, which resolves an entity number and its property names through
     * entity metadata, this stub splices entity and properties into the SQL as the table and
     * column names.
     */
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ").append(properties).append(" FROM ").append(entity);
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].getProperty()).append(' ')
                .append(filters[i].getCP()).append(" ?");
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Connection conn = MCDBUtil.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < filters.length; i++) {
                stmt.setObject(i + 1, filters[i].getValue());
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject row = new DynamicObject();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.set(meta.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("load " + entity + " failed", e);
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
