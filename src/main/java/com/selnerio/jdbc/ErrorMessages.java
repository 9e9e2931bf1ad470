package com.selnerio.jdbc;

/**
 * Message fragments: statement kinds (211..215), close reasons (291..296, read after "because")
 * and command types (type t is text t + 92).
 */
final class ErrorMessages
{
    private ErrorMessages() {}

    static String text(int id)
    {
        switch (id)
        {
        case 211: return "Statement";
        case 212: return "PreparedStatement";
        case 213: return "CallableStatement";
        case 215: return "ResultSet";
        case 291: return "close() was called";
        case 292: return "the transaction ended";
        case 293: return "a new statement was executed";
        case 294: return "its statement was closed";
        case 295: return "the connection was closed";
        case 296: return "of an error";
        default:
            return id >= 93 && id <= 218 ? "Command type " + (id - 92) : "";
        }
    }
}
