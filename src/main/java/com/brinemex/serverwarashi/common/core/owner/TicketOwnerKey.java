package com.brinemex.serverwarashi.common.core.owner;

/**
 * 工单负责方的稳定身份标识。
 *
 * @param typeName      ticket 类型名称字符串
 * @param ownerIdentity 负责方身份载体：
 *                      <ul>
 *                        <li>PLAYER 类型：最近玩家的名称（兜底为 {@code "player"}）</li>
 *                        <li>START 类型：{@code "world_start"}</li>
 *                        <li>forced owner：包含 id 与 owner 的 ForcedOwner 记录</li>
 *                        <li>其他类型：原始 {@code ticket.key} 对象</li>
 *                      </ul>
 */
public record TicketOwnerKey(
        String typeName,
        Object ownerIdentity
) {
    /**
     * Ordering relies on ownerIdentity's toString. Distinct identities with the same string sort
     * as equal, and a null identity prints "null".
     */
    public String stableSortKey() {
        return this.typeName + ":" + this.ownerIdentity;
    }
}
