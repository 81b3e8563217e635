/*
 * Stand-in for the host program's company register: the host program is not in this repository.
 * Companies are stored in the Database; saving an existing id updates its name and folder.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public final class SriCompanyRepository {

    public record Company(String primaryId, String name) {
        @Override public String toString() { return primaryId + " · " + name; }
    }

    public List<Company> listActive() {
        List<Company> companies = new ArrayList<>();
        try (Connection c = Database.get().connect(); PreparedStatement st = c.prepareStatement(
                "SELECT primary_id,name FROM sri_companies WHERE active=1 ORDER BY name,primary_id");
             ResultSet r = st.executeQuery()) {
            while (r.next()) companies.add(new Company(r.getString(1), r.getString(2)));
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible listar las empresas", ex);
        }
        return companies;
    }

    public void save(String primaryId, String name, Path folder) {
        if (primaryId == null || primaryId.isBlank()) throw new IllegalArgumentException("La identificación de la empresa es obligatoria.");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("El nombre de la empresa es obligatorio.");
        try (Connection c = Database.get().connect(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO sri_companies(primary_id,name,folder,active,updated_at) VALUES(?,?,?,1,?) "
                        + "ON CONFLICT(primary_id) DO UPDATE SET name=excluded.name,folder=excluded.folder,active=1,updated_at=excluded.updated_at")) {
            st.setString(1, primaryId.trim());
            st.setString(2, name.trim());
            st.setString(3, folder == null ? null : folder.toString());
            st.setString(4, LocalDateTime.now().toString());
            st.executeUpdate();
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible guardar la empresa", ex);
        }
    }
}
